// Stand-in for mediarouter-v7's route selector (not served). It selects nothing itself: the project hands it
// from the cast manager to the cast button, which offers the stand-in's devices only once it has one.
package android.support.v7.media;

/**
 * Empty here, unlike mediarouter's selector, which holds control categories.
 */
public final class MediaRouteSelector {
}
