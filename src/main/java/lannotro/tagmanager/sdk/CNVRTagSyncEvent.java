package lannotro.tagmanager.sdk;

import lannotro.tagmanager.sdk.util.misc.Precondition;

import java.util.HashMap;
import java.util.HashSet;

/**
 * TagManager Sync event used to pass data to SDK when tracking synchronous
 * events.
 * 
 */
public final class CNVRTagSyncEvent {

        private String groups;
        private HashSet<String> events;
        private HashMap<String, Object> extras;
        private long eventTime;
        
        /**
         * Get the groups name.
         * 
         * @return the group name
         */
        public String getGroup() {
                return groups;
        }
        
        /**
         * Get the events names and IDs.
         * 
         * @return the event IDs as key set or strings
         */
        public HashSet<String> getEvents() {
                return this.events;
        }
        
        /**
         * @return a copy of all extra arguments passed in
         */
        public HashMap<String, Object> getExtras() {
                return new HashMap<String, Object>(this.extras);
        }
        
        public long getEventTime() {
                return this.eventTime;
        }
        
	public static class Builder {
		private final String groups;
		private final HashSet<String> events;
                private HashMap<String, Object> extras;
		
		/**
		 * The group name and event IDs are required in order to uniquely
		 * identify Tag Manager synchronous events.
		 * 
                 * @param events The event string IDs
		 * @param groups The group name
		 */
		public Builder(String[] events, String groups) {
			Precondition.notNullOrEmpty(events, "events");
                        Precondition.notNullOrEmpty(groups, "groups");
                        
                        this.extras = new HashMap<String, Object>();
                        
                        this.events = new HashSet<String>();
                        for (String e: events)
                                this.events.add(e);
                        
			this.groups = groups;
		}

		/**
		 * Optional extra arguments that may be used by the consumer library containing this Tag Manager package.
                 * 
                 * @param key The key of the extra
                 * @param value The value of the extra parameter
                 * 
		 * @return this Builder object to allow for chaining of calls to set methods.
		 */
		public Builder withExtra (String key, Object value) {
			if ((key != null) && (value != null))
                                this.extras.put(key, value);
                        return this;
		}

		public CNVRTagSyncEvent build() {
			return new CNVRTagSyncEvent(this);
		}
	}

	private CNVRTagSyncEvent(Builder builder) {
		this.events = builder.events;
		this.groups = builder.groups;
                this.extras = new HashMap<String, Object>(builder.extras);
                this.eventTime = System.currentTimeMillis();
	}
}
