package lannotro.tagmanager.sdk.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import lannotro.tagmanager.sdk.TagConstants;

/**
 * The PerformActionIntent class inherits from {@link android.content.Intent}. It carries
 * the name of an action to perform.
 */
public class PerformActionIntent extends Intent {
  /**
   * Constructor to create intent for perform actions
   *
   * @param actionName the name of the action to perform
   */
  public PerformActionIntent(String actionName) {
    // This action string identifies the intent type. The action name itself goes in the actionName
    // extra.
    setAction(TagConstants.Intent.RESPONSE_ACTION_PERFORM);
    putExtra("actionName", actionName);
  }

  public static final Parcelable.Creator<PerformActionIntent> CREATOR = new Parcelable.Creator<PerformActionIntent>() {
    @Override
    public PerformActionIntent createFromParcel(Parcel source) {
      // Reads back all that Intent.writeToParcel wrote: the action and the actionName extra.
      PerformActionIntent intent = new PerformActionIntent(null);
      intent.readFromParcel(source);
      return intent;
    }

    @Override
    public PerformActionIntent[] newArray(int size) {
      return new PerformActionIntent[size];
    }
  };
}
