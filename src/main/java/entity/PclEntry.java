/*
 * Plain data holder for one row of id, stime, etime and task_consume strings. Every field is
 * public, and id has a getter but no setter, so it can only be set directly.
 */
package entity;

public class PclEntry {
    public String id;
    public String stime;
    public String etime;
    public String task_consume;

    public String getId() {
        return id;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public String getEtime() {
        return etime;
    }

    public void setEtime(String etime) {
        this.etime = etime;
    }

    public String getTask_consume() {
        return task_consume;
    }

    public void setTask_consume(String task_consume) {
        this.task_consume = task_consume;
    }
}
