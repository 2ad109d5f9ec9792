/*
 * Callback interface that receives a single Result value of type T.
 */
package callback;

public interface ResultListener<T> {
    void onResult(Result<T> result);
}
