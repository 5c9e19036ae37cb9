package kd.bos.bill;

/**
 * Stand-in for the platform: how a form is opened.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
