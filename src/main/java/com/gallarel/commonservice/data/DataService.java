package com.gallarel.commonservice.data;

public class DataService {
}
