// Stand-in of the host platform's PushMessageRange: where a pushed message goes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
