/** Reports a failure that the game goes on after. */
final class ErrorLog {

    static void log(Exception e, String where) {
        System.out.println("error in " + where + ": " + e);
    }
}
