package com.syvavan.oymsgcapp;

// Element type of Bandeja's list "cars"; nothing calls a member of it.
public class Car {
}
