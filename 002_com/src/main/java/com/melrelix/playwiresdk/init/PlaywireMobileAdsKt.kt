package com.melrelix.playwiresdk.init
