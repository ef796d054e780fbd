/*
 * Stand-in for the kankan wheel library, which no package registry serves: only what the app
 * calls, written for this project.
 */
package kankan.wheel.widget.adapters;

/**
 * The items a wheel shows.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
