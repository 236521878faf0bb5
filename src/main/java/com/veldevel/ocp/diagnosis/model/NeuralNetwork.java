package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.common.json.JsonUtils;

import lombok.Data;

/**
 * A one-input, one-output linear layer, fitted by least squares and stored as JSON. Inputs are
 * centred on their training mean, so epoch seconds keep their precision in the fit.
 */
@Data
public class NeuralNetwork {

    private int inputSize;
    private String layerName;
    private int outputSize;
    private double inputMean;
    private double weight;
    private double bias;

    public static NeuralNetwork createNew(int inputSize) {
        NeuralNetwork nn = new NeuralNetwork();
        nn.inputSize = inputSize;
        return nn;
    }

    /**
     * Null for empty or unreadable text.
     */
    public static NeuralNetwork createByRecord(String record) {
        return JsonUtils.fromJson(record, NeuralNetwork.class);
    }

    public void addNewLayer(String name, int size) {
        layerName = name;
        outputSize = size;
    }

    /**
     * Fits y = weight * (x - mean(x)) + bias. With all x equal the line is flat at mean(y).
     */
    public void lsTrain(double[] x, double[] y) {
        int n = x.length;
        double meanX = 0;
        double meanY = 0;
        for (int i = 0; i < n; i++) {
            meanX += x[i] / n;
            meanY += y[i] / n;
        }
        double sxy = 0;
        double sxx = 0;
        for (int i = 0; i < n; i++) {
            sxy += (x[i] - meanX) * (y[i] - meanY);
            sxx += (x[i] - meanX) * (x[i] - meanX);
        }
        inputMean = meanX;
        weight = sxx == 0 ? 0 : sxy / sxx;
        bias = meanY;
    }

    public INDArray forwardPropagation(INDArray input) {
        return INDArray.create(new double[] {weight * (input.doubleValue() - inputMean) + bias});
    }

    public String toJsonString() {
        return JsonUtils.toJsonString(this);
    }
}
