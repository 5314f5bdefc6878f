/*
 * Runs one Wake-on-LAN send on the executor and posts its outcome to the preference screen; send
 * failures become short messages in perform.
 */
package asia.remix.WakeUpOnLAN;

public class RunnableTask implements Runnable {
    ActivityPreference activityPreference;
    public RunnableTask(ActivityPreference activityPreference) {
        this.activityPreference = activityPreference;
    }
    @Override
    public void run() {
        String str = perform();
        activityPreference.setTextAsync(str);
    }

    /**
     * An interrupt before sending skips WakeUpOnLAN.send; IllegalArgumentException maps to a
     * parameter error, and any other exception maps to the unknown-error message.
     */
    public String perform() {
        String str;
        try {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            WakeUpOnLAN.send();
            str = "Successful sent !";
        } catch (InterruptedException e) {
            str = "Interrupted.";
        } catch (IllegalArgumentException e) {
            str = "Parameter error.";
        } catch (Exception e) {
            str = "Unknown error.";
        }
        return str;
    }
}
