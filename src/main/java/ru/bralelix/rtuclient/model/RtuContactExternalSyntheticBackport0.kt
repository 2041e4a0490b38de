package ru.bralelix.rtuclient.model
