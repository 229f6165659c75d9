/*
 * Holds one activation choice as an int, starting at OPTION_FREE; setOption takes any int without
 * checking it against the four constants.
 */
package veltafen.blocker.activation;

/**
 * The ways the app can be activated, stored as "current_active_option". Only a subscription or a
 * code makes the app pro.
 */
public class ActivationStates {

    /**
     * These ints are the values saved under the stored key, so renumbering them changes how
     * choices already saved are read back.
     */
    public static final int OPTION_FREE = 0;
    public static final int OPTION_BASIC = 1;
    public static final int OPTION_SUBSCRIPTION = 2;
    public static final int OPTION_CODE = 3;

    private int option = OPTION_FREE;
    private int monthsLeft = 0;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getMonthsLeft() {
        return monthsLeft;
    }
}
