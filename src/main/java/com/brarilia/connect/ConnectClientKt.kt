package com.brarilia.connect
