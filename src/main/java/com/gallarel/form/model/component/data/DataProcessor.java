package com.gallarel.form.model.component.data;

public interface DataProcessor {
}
