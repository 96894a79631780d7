/*
 * Declares an empty class with no fields or methods.
 */
package de.galrador.chromoflex;

public class Preferences {
}
