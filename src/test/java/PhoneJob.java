import org.junit.After;

/** A job's test: the phone it starts is stopped after each test. */
public abstract class PhoneJob {
    protected Phone p;

    @After
    public void stopPhone() {
        if (p != null && !p.destroyed()) {
            p.stop();
        }
    }
}
