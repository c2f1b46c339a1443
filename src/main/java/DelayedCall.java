import java.util.TimerTask;

class DelayedCall extends TimerTask {
    public void run() {
        // Passes the delay this task was created with, so one handler can tell scheduled calls
        // apart.
        canvas.onTimer(delay);
    }

    public DelayedCall(MissionCanvas canvas, short delay) {
        this.canvas = canvas;
        this.delay = delay;
    }

    private MissionCanvas canvas;
    private short delay;
}
