/*
 * Outcome of the special-cause tests: all passed, or which test failed.
 */
package statistics;

public enum SpecialCausesResult {
    SpecialCausesTestsAllPassed,
    SpecialCausesTestsITest1Failed,
    SpecialCausesTestsITest2Failed,
    SpecialCausesTestsITest3Failed,
    SpecialCausesTestsMRTest1Failed,
}
