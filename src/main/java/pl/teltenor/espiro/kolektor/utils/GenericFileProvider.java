/*
 * Adds nothing to the androidx FileProvider; all behaviour is inherited.
 */
package pl.teltenor.espiro.kolektor.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
