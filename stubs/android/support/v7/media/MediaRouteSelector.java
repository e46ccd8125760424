// Stand-in for mediarouter-v7's route selector (not served). Without route discovery it selects nothing; the
// project only hands it from the cast manager to the cast button.
package android.support.v7.media;

public final class MediaRouteSelector {
}
