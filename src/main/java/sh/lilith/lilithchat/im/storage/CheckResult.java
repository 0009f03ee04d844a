/*
 * A mutable triple of public fields, each null until assigned.
 */
package sh.lilith.lilithchat.im.storage;

public class CheckResult<A, B, C> {
    public A first;
    public B second;
    public C third;
}
