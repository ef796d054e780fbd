/*
 * Stand-in for the kankan wheel library, which no package registry serves: only what the app
 * calls, written for this project.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
