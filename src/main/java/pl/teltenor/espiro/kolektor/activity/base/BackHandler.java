/*
 * Single callback the host activity consults on each Back press.
 */
package pl.teltenor.espiro.kolektor.activity.base;

/**
 * A fragment that gets the Back key first. Returning false means it consumed the press.
 */
public interface BackHandler {
    boolean onBackPressed();
}
