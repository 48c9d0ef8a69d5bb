/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.evrizo.im.newvisual;

class SkypeOauth2Activity$1 {
}
