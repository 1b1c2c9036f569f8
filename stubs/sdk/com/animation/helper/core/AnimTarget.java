// Stand-in for the animation-helper library's AnimTarget (com.animation.helper.core): the view
// state that an AnimHelper.start animates from; the app calls none of its members.
package com.animation.helper.core;

public class AnimTarget {
}
