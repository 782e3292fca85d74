/*
 * Mutable holder for one entry field change, holding the entry code, the new value, and its row
 * index. The new value is a master-data code or a plain fill value, depending on the field's data
 * type.
 */
package kd.macc.faf.datasync;

public class FAFSyncEntryFieldChangeDTO {
    //分录编码
    private String entryNumber;

    //数据类型为主数据时，值为对应的主数据编码
    //数据类型不为主数据时，值为字段填充值
    private String newValue;

    /**
     * This is a primitive int, so an unset index reads as 0, the same as row 0.
     */
    private int rowIndex;


    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
