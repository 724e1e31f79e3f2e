package com.gallarel.form.model.component.composite;

public class MatrixClientTreeNode {
}
