package fr.allano.common.android.ui.toolkit;

/**
 * A simple {@link android.app.ActivityGroup} that disables search requests.
 */
public class ActivityGroup
    extends android.app.ActivityGroup
{
    /**
     * Thrown when an activity's finish() is called during its onCreate().
     */
    public class OnCreateActivityFinishException
        extends RuntimeException
    {

        /**
         * Serial identifier version
         */
        private static final long serialVersionUID = -381867791077495724L;


        public OnCreateActivityFinishException(android.app.Activity activity)
        {
            // The short component name shows which activity called finish() too early.
            super("finish() called during OnCreate() of activity " + activity.getComponentName().toShortString());
        }
    }

    /**
     * Finish this activity group.
     */
    public void exit()
    {
        super.finish();
    }

    @Override
    public boolean onSearchRequested()
    {
        // Always declines the request, so children that forward search here never open a search
        // UI.
        return false;
    }
}
