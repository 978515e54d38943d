// Stand-in for the host program's API: the flags an album object can carry.
package se.datadosen.jalbum;

public enum Flag {
    NoFlag, Select, Second, Review, Approved
}
