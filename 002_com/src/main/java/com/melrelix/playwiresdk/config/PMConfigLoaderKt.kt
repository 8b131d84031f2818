package com.melrelix.playwiresdk.config
