package com.obbelix.narweather.service;

interface IMyAidlInterface {
    String getProcessName();
}
