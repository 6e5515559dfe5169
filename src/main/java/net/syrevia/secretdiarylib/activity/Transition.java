/*
 * Names the three animation pairs a TransitionActivity can play.
 */
package net.syrevia.secretdiarylib.activity;

enum Transition {
    pushRight,
    pushUp,
    scale
}
