package app.queue;

public abstract class ProducerPaddingBase<E> extends CircularArrayQueue<E>{

    public ProducerPaddingBase(int capacity) {
        super(capacity);
    }
}
