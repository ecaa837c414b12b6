package com.example.util
