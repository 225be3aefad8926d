/*
 * Holds an immutable pair of values with null-aware equality and hashing, so pairs can serve as
 * map keys or be compared by content. Instances come from the constructor or the static of
 * factory. The fields are public and final, and the getters return the same references.
 */
package app.util6;

public final class Pair2<A,B> {
    public final A first;
    public final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // The exact class comparison matters only as a guard, since Pair2 is final and cannot be
        // subclassed.
        if (Pair2.class != o.getClass()) {
            return false;
        }
        Pair2 other = (Pair2) o;
        // Two null components count as equal; a null on only one side makes the pairs unequal.
        if (this.first == null) {
            if (other.first != null) {
                return false;
            }
        } else if (!this.first.equals(other.first)) {
            return false;
        }
        if (this.second == null) {
            if (other.second != null) {
                return false;
            }
        } else if (!this.second.equals(other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-based fold: with hashes 2 and 5 the result is 31*(31*1+2)+5 = 1028.
        // Null components contribute 0.
        result = prime * result + ((this.first == null) ? 0 : this.first.hashCode());
        result = prime * result + ((this.second == null) ? 0 : this.second.hashCode());
        return result;
    }

    public static <A,B> Pair2<A,B> of(A first, B second) {
        return new Pair2<>(first, second);
    }

    public A getFirst(){
        return first;
    }
    public B getSecond(){
        return second;
    }

    @Override
    public String toString() {
        return "first = " + this.first + " , second = " + this.second;
    }
}
