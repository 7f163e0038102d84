/*
 * Declares an empty public class with no fields or methods.
 */
package fr.allano.vvmandroid.tools;

public class VVMDebug
{
}
