package com.gallarel.form.admin.custom.utilization.model;

public class Utilization {
}
