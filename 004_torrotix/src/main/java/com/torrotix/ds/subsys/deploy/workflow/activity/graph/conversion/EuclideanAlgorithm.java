package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

/**
 * Provides an implementation of Euclid's Algorithm.
 * This class/algorithm is used to find the GCD.
 */
public class EuclideanAlgorithm {

    // Calculate Greatest Common Divisor
    public static int gcd(int a, int b) {
        // Negative values are rejected. A single zero is allowed, because gcd(0, x) = x.
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be " + "natural numbers.");
        }
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be " + "zero!");
        }
        // gcd(0, x) = x
        while (b != 0) {
            // Example gcd(12, 18): (12,18) -> (18,12) -> (12,6) -> (6,0), which returns 6.
            int t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    public static long gcd(long a, long b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be " + "natural numbers.");
        }
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be " + "zero!");
        }
        // gcd(0, x) = x
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    // Calculate Lowest Common Multiple 
    public static int lcm(int a, int b) {
        // A zero returns before gcd, so gcd's both-zero check is never reached from here.
        if (a == 0 || b == 0) {
            return 0;
        }
        int gcd = gcd(a, b);
        // Example lcm(4, 6) = (4 / 2) * 6 = 12. Negative input throws from gcd.
        return (a / gcd) * b;
    }
    
    public static long lcm(long a, long b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        long gcd = gcd(a, b);
        return (a / gcd) * b;
    }
    
    /*
     * Make default constructor private.
     * This class has only static methods, therefore not instantiable.
     */
    private EuclideanAlgorithm() {
    }
}
