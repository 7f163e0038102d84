package fr.allano.vvmandroid.ui.actions;

import java.util.Stack;

/**
 * Singleton stack containing action candidates
 */
public final class ActionStack
{
    /**
     * Singleton instance
     */
    private static ActionStack mInstance = null;

    /**
     * LIFO : Last In, First Out
     */
    private final Stack<Action> mStack = new Stack<Action>();

    /**
     * Returns the unique instance, creating it if needed
     */
    public static synchronized ActionStack getInstance()
    {
    	if (mInstance == null)
    	{
    		mInstance = new ActionStack();
    	}
    	return mInstance;
    }


	/**
	 * Push a new action in the stack
	 * @param action
	 */
	void push(Action action)
    {
        // Package-private, so only actions in this package can queue themselves.
        mStack.push(action);
    }

    /**
     * Silently apply each action in stack, last pushed first
     */
    public void commit()
    {
    	while (!mStack.empty())
    	{
    		// Applies silently: for BatchUpdate this skips the read-only check, confirmation and
    		// toast. The stack is empty once this returns.
    		mStack.pop().apply(true);
    	}
    }

    /**
     * Private constructor for the singleton
     */
    private ActionStack(){}
}
