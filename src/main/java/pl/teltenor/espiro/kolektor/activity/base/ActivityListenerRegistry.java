/*
 * Lets a fragment reach its host activity through these three calls, without depending on the
 * activity's concrete class.
 */
package pl.teltenor.espiro.kolektor.activity.base;

import android.content.Intent;

/**
 * The host activity side of BaseFragment: the fragment registers for Back presses and ends the
 * activity with a result.
 */
public interface ActivityListenerRegistry {
    void addListener(BackHandler listener);

    void removeListener(BackHandler listener);

    void finishWithResultIntent(int resultCode, Intent data);
}
