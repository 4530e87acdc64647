package it; public class Basic {}
