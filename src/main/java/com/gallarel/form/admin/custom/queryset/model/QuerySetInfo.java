package com.gallarel.form.admin.custom.queryset.model;

public class QuerySetInfo {
}
