// Stand-in of the host platform's EntyRowMatchStyle: how source entry rows find the bill's rows.
package kd.bos.form.operate.webapi;

public enum EntyRowMatchStyle {
    /** Each source row is appended as a new row. */
    Append,
    /** A source row with an "id" changes the bill's row with that id. */
    PrimaryKey
}
