// Stand-in for the host platform's kd.bos.bill.BillOperationStatus: the status a bill page is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
