package ru.bririra.app.starter.utility;

public class SecurityUtilities {
    /**
     * @return True when ran with no interactive console, as the scheduler task starts the starter.
     */
    public static boolean isService() {
        return System.console() == null;
    }
}
