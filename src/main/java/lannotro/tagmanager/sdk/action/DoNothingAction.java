package lannotro.tagmanager.sdk.action;

import android.content.Context;

/**
 * Fallback for unrecognised action names; execute() has no effect.
 */
public class DoNothingAction extends AbstractAction {

    public DoNothingAction(Context context) {
        super(context);
    }

    @Override
    public void execute() throws Exception {
    }

}
