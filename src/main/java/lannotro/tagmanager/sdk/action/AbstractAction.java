package lannotro.tagmanager.sdk.action;

import android.content.Context;

/**
 * Base for actions that need a Context; subclasses only supply execute().
 */
public abstract class AbstractAction implements Action {
    protected Context context;

    public AbstractAction(Context context) {
        this.context = context;
    }

}
