import java.util.TimerTask;

class DelayedCall extends TimerTask {
    public void run() {
        // Passes the task code this task was created with, so one handler can tell scheduled
        // calls apart.
        canvas.onTimer(taskCode);
    }

    public DelayedCall(MissionCanvas canvas, short taskCode) {
        this.canvas = canvas;
        this.taskCode = taskCode;
    }

    private MissionCanvas canvas;
    private short taskCode;
}
