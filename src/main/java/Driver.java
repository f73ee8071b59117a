/** A rival's driver, named in the results table. */
final class Driver {
    String name;

    Driver(String name) {
        this.name = name;
    }
}
