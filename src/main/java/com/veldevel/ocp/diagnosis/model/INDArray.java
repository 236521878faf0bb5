package com.veldevel.ocp.diagnosis.model;

/**
 * The values a NeuralNetwork takes in and gives out.
 */
public class INDArray {

    private final double[] data;

    private INDArray(double[] data) {
        this.data = data;
    }

    public static INDArray create(double[] data) {
        return new INDArray(data.clone());
    }

    /**
     * The first value, for a single output.
     */
    public double doubleValue() {
        return data[0];
    }
}
