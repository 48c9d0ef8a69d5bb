/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.mividor.mobile.hyperlocalad;

class PopcatTwoMIPView$1 {}
