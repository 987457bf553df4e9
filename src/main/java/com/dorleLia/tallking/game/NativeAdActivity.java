/*
 * Declares an empty package-private class with no members.
 */
package com.dorleLia.tallking.game;

class  NativeAdActivity
{
}
