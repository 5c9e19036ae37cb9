package kd.bos.dataentity;

/**
 * Stand-in for the platform: options of a form operation (none are used).
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
