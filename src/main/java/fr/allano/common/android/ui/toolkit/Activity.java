package fr.allano.common.android.ui.toolkit;

/**
 * A simple {@link android.app.Activity} with the capability of handling the searchRequest
 * if a parent is present, call its parent onSearchRequested() method.
 */
public class Activity
    extends android.app.Activity
{

    @Override
    public boolean onSearchRequested()
    {
        android.app.Activity parent = getParent();
        // Only the toolkit ActivityGroup gets the request; any other parent, or none, falls back
        // to the default search handling.
        if( parent instanceof ActivityGroup )
        {
            return parent.onSearchRequested();
        }
        else
        {
            return super.onSearchRequested();
        }
    }
}
