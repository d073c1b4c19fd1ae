/*
 * Compile-time stand-in, never packaged (the jars leave java/** out). javac -target 8 turns every
 * `"a" + b` into StringBuilder calls, and CLDC 1.1 has only StringBuffer; the host's JVM brings
 * the real class at run time. Only the members javac's string concatenation emits.
 */
package java.lang;

public final class StringBuilder {
    private final StringBuffer buffer;

    public StringBuilder() { buffer = new StringBuffer(); }
    public StringBuilder(String s) { buffer = new StringBuffer(s); }
    public StringBuilder append(String s) { buffer.append(s); return this; }
    public StringBuilder append(Object o) { buffer.append(o); return this; }
    public StringBuilder append(char[] c) { buffer.append(c); return this; }
    public StringBuilder append(boolean b) { buffer.append(b); return this; }
    public StringBuilder append(char c) { buffer.append(c); return this; }
    public StringBuilder append(int i) { buffer.append(i); return this; }
    public StringBuilder append(long l) { buffer.append(l); return this; }
    public StringBuilder append(float f) { buffer.append(f); return this; }
    public StringBuilder append(double d) { buffer.append(d); return this; }
    public String toString() { return buffer.toString(); }
}
