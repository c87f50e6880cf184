// Stand-in for the host framework's CommHelper (edu.uwf.*, not served anywhere): only a parameter type here.
package edu.uwf.io;

public class CommHelper {
}
