/*
 * One-method contract: implementers return a String from describe().
 */
package app.deps;

public interface SummaryProvider {
    String describe();
}
