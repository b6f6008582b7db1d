package flipboard.widget;

/**
 * The sizes a widget is drawn at, from the space the home screen gives it.
 */
public enum FLWidgetSize {
    /**
     * These run from largest to smallest; getWidgetSize picks one by the minimum height.
     */
    Large, MedLarge, Medium, Small
}
