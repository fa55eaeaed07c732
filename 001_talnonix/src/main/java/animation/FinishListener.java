/*
 * Callback interface that NodeFadeAnimator calls once its animation sequence has finished.
 */
package animation;

public interface FinishListener {
    void onFinished();
}
