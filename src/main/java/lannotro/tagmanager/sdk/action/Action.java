package lannotro.tagmanager.sdk.action;

/**
 * An operation requested by a tag; callers run it through execute().
 */
public interface Action {
    /**
     * Execute the action on the sdk. For example, open the browser.
     * 
     * @throws Exception unknown situation. Caller must handle it conservative.
     */
    public void execute() throws Exception;
}
